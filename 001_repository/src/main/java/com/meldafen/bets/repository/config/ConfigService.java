/*
 * Builds a MainConfiguration snapshot from five DAOs, checks it, then publishes it through an
 * AtomicReference that i() reads. The first build runs on context refresh; later builds run every
 * 60 seconds, counted from the end of the previous run. Each build makes a new object, so a caller
 * holding an earlier snapshot keeps its own data. setInstance runs postProcessConfig before
 * validateConfig and stores the snapshot only after both succeed, so a failing build leaves the
 * previous snapshot in place.
 */
package com.meldafen.bets.repository.config;

import com.meldafen.bets.repository.dao.BetVariationsDao;
import com.meldafen.bets.repository.dao.BookmakerSettingsDao;
import com.meldafen.bets.repository.dao.BookmakersDao;
import com.meldafen.bets.repository.dao.MarketVariationsDao;
import com.meldafen.bets.repository.dao.MarketsDao;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class ConfigService {
    private final AtomicReference<MainConfiguration> instance = new AtomicReference<>();

    @Autowired
    BookmakersDao bookmakersDao;

    @Autowired
    BookmakerSettingsDao bookmakerSettingsDao;

    @Autowired
    MarketsDao marketsDao;

    @Autowired
    BetVariationsDao betVariationsDao;

    @Autowired
    MarketVariationsDao marketVariationsDao;

    /**
     * Copied into every snapshot, where getScanInterval uses it to choose between live and
     * prematch setting keys.
     */
    @Value("${application.islive}")
    private boolean isLive;

    public MainConfiguration i() {
        return instance.get();
    }

    /**
     * A configuration passed in directly gets the same steps: an empty bookmaker map throws
     * RuntimeException, and an id outside 1..999 throws ValidationException, both before anything
     * is published.
     */
    public void setInstance(MainConfiguration instance) {
        postProcessConfig(instance);
        validateConfig(instance);
        this.instance.set(instance);
    }

    @EventListener
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Until this first load, i() returns null. Ordered first, so it runs before the same
        // event starts the scheduled tasks that read i().
        reloadConfig();
    }

    /**
     * Постоянно перезагружается конфиг
     */
    @Scheduled(fixedDelay = 60000, initialDelay = 60000)
    void reloadConfig() {
        MainConfiguration newInstance = constructConfig();
        setInstance(newInstance);
    }

    /**
     * Collectors.toMap throws IllegalStateException on a duplicate id, which aborts this build.
     */
    private MainConfiguration constructConfig() {
        Map<Short, Map<String, String>> bookmakerSettings = new HashMap<>();
        for (BookmakerSetting setting : bookmakerSettingsDao.findAll()) {
            // If two rows share the same bookmaker and parameter, the one returned later by
            // findAll overwrites the earlier one.
            Map<String, String> config = bookmakerSettings.computeIfAbsent(setting.bookmakerId, aShort -> new HashMap<>());
            config.put(setting.parameter, setting.value);
        }

        return MainConfiguration.builder()
                .bookmakers(bookmakersDao.findAll().stream().collect(Collectors.toMap(e -> e.id, e -> e)))
                .bookmakerSettings(bookmakerSettings)
                .marketAndBetTypes(marketVariationsDao.findAll().stream().collect(Collectors.toMap(e -> e.id, e -> e)))
                .markets(marketsDao.findAll().stream().collect(Collectors.toMap(e -> e.id, e -> e)))
                .betTypes(betVariationsDao.findAll().stream().collect(Collectors.toMap(e -> e.id, e -> e)))
                .isLive(isLive)
                .build();
    }

    /**
     * Stops at the first bad entry; for example, ids 0 and 1000 fail, while 1 and 999 pass.
     */
    private void validateConfig(MainConfiguration newConfig) {
        for (BookmakerConfiguration bkConfig : newConfig.bookmakers.values()) {
            if (!(bkConfig.id >= 1 && bkConfig.id < 1000)) {
                throw new ValidationException("Bookmaker ID must be above 0 and below 1000. Invalid entry: " + bkConfig.name);
            }
        }
    }

    private void postProcessConfig(MainConfiguration newConfig) {
        // Takes the largest bookmaker key, e.g. keys {3, 17, 5} give 17; the cast back to short
        // loses nothing because every key is already a short.
        newConfig.maxBookmakerId = (short) newConfig.bookmakers.keySet()
                .stream()
                .mapToInt(value -> value.shortValue())
                .max()
                .orElseThrow(() -> new RuntimeException("Bookmakers list is empty"));
    }
}
