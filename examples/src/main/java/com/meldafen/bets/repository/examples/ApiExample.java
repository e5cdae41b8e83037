package com.meldafen.bets.repository.examples;

import com.meldafen.bets.repository.api.ApiBetDto;
import com.meldafen.bets.repository.api.BetsRepositoryHttpClient;
import com.meldafen.bets.repository.api.ReactiveBetsRepositoryHttpClient;

import java.util.List;

/**
 * Asks the running service for the bets of MessagingExample's bookmaker event, with the blocking
 * client and with the reactive one (one blocking and one async call), and prints them. Argument:
 * the service URL (http://localhost:8080).
 */
public class ApiExample {

    public static void main(String[] args) {
        String baseUrl = args.length > 0 ? args[0] : "http://localhost:8080";
        List<Long> ids = List.of(MessagingExample.BOOKMAKER_EVENT_ID);

        BetsRepositoryHttpClient client = new BetsRepositoryHttpClient(baseUrl, 5000);
        print("BetsRepositoryHttpClient.findBetsByBookmakerEventId", client.findBetsByBookmakerEventId(ids));

        ReactiveBetsRepositoryHttpClient reactiveClient = new ReactiveBetsRepositoryHttpClient(baseUrl, 5000);
        List<ApiBetDto> bets = reactiveClient.findBetsByBookmakerEventId(ids);
        print("ReactiveBetsRepositoryHttpClient.findBetsByBookmakerEventId", bets);
        if (!bets.isEmpty()) {
            print("ReactiveBetsRepositoryHttpClient.getBetAsync", List.of(reactiveClient.getBetAsync(bets.get(0).id).block()));
        }
    }

    private static void print(String call, List<ApiBetDto> bets) {
        System.out.println(call + ": " + bets.size() + " bets");
        for (ApiBetDto bet : bets) {
            System.out.println("  id=" + bet.id + " bookmakerEventId=" + bet.bookmakerEventId + " marketAndBetType="
                    + bet.marketAndBetType + " param=" + bet.marketAndBetTypeParam + " koef=" + bet.koef);
        }
    }
}
