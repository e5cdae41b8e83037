/*
 * Wraps a remote bets HTTP API in pairs of methods. Each blocking method sends through
 * java.net.http's HttpClient and returns the decoded value, while its Async twin builds the same
 * request on a Reactor WebClient and returns a Mono. Every public query only turns its arguments
 * into either a path with comma-joined ids (sent as GET) or a form-parameter map (sent as POST),
 * then hands off to sendHttpRequest or sendHttpRequestAsync. Those helpers ask for the Kryo media
 * type, decode a 200 body through the shared RestApiKryoSerializer, treat 404 as absent and turn
 * other status codes into RuntimeException.
 */
package com.meldafen.bets.repository.api;

import com.esotericsoftware.kryo.io.Input;

import io.netty.channel.ChannelOption;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.http.client.reactive.ReactorClientHttpConnector;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;
import reactor.netty.tcp.TcpClient;

/**
 * Клиент для обращения к API через HTTP
 * Потоко-безопасный
 */
public class ReactiveBetsRepositoryHttpClient {

    /**
     * Prepended unchanged to each path; since every path starts with a slash, a base that ends in
     * one yields a double slash.
     */
    private final String baseUrl;
    /**
     * Shared by all calls on this client; it gives each calling thread its own Kryo, so concurrent
     * requests do not share decoder state.
     */
    private final RestApiKryoSerializer apiSerializer = new RestApiKryoSerializer();
    /**
     * Used only by the Async methods.
     */
    private final WebClient webClient;
    /**
     * Used only by the blocking methods.
     */
    private final HttpClient httpClient;

    private static final long POOL_CONNECTION_TTL = 10_000;

    public ReactiveBetsRepositoryHttpClient(final String baseUrl, final int defaultTimeout) {
        this(baseUrl, WebClient.builder(), defaultTimeout);
    }

    /**
     * defaultTimeout is in milliseconds and becomes only the connect timeout of both clients: the
     * Netty channel option on the reactive side and connectTimeout on the blocking one. It does
     * not bound how long a response may take. The given builder is changed by clientConnector
     * before it is built.
     */
    public ReactiveBetsRepositoryHttpClient(final String baseUrl, final WebClient.Builder webClientBuilder, final int defaultTimeout) {
        this.baseUrl = baseUrl;

        final TcpClient tcpClient = TcpClient.create()
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, defaultTimeout);

        webClient = webClientBuilder
                .clientConnector(new ReactorClientHttpConnector(reactor.netty.http.client.HttpClient.from(tcpClient)))
                .build();
        httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(defaultTimeout))
                .build();
    }

    /**
     * Uses a 500 ms connect timeout.
     */
    public ReactiveBetsRepositoryHttpClient(final String baseUrl) {
        this(baseUrl, 500);
    }

    /**** ИНТЕРФЕЙС ****/

    public Optional<ApiBetDto> getBet(final String id) {
        // The id is appended verbatim as the last path segment; a 404 makes sendHttpRequest return
        // null, which becomes Optional.empty().
        final ApiBetDto result = sendHttpRequest("/bets/get_by_id/" + id, ApiBetDto.class);
        return Optional.ofNullable(result);
    }

    public Mono<ApiBetDto> getBetAsync(final String id) {
        // Here a 404 completes the Mono empty instead of emitting a value.
        return sendHttpRequestAsync("/bets/get_by_id/" + id, ApiBetDto.class);
    }

    public List<ApiBetDto> findBetsByEventId(final List<Long> eventIds) {
        // Ids are joined with commas into one path segment, e.g. [3, 8] gives
        // /bets/find_by_event_id/3,8. The raw List from the decoder is returned unchecked, and a
        // 404 returns null rather than an empty list.
        return sendHttpRequest("/bets/find_by_event_id/" + eventIds.stream().map(String::valueOf).collect(Collectors.joining(",")), List.class);
    }

    public Mono<List<ApiBetDto>> findBetsByEventIdAsync(final List<Long> eventIds) {
        // The identity map only re-types the raw Mono<List> to the declared element type; no
        // element is checked.
        return sendHttpRequestAsync("/bets/find_by_event_id/" + eventIds.stream().map(String::valueOf).collect(Collectors.joining(",")), List.class)
                .map(result -> result);
    }

    public List<ApiBetDto> findBetsByIds(final Collection<String> betIds) {
        // Unlike getBet, the ids travel as a form field of a POST: ["a", "b"] becomes ids=a,b in
        // the map given to HttpUtils.mapToFormData.
        return sendHttpRequest("/bets/get_by_id", Map.of("ids", betIds.stream().map(String::valueOf).collect(Collectors.joining(","))), List.class);
    }

    public Mono<List<ApiBetDto>> findBetsByIdsAsync(final Collection<String> betIds) {
        return sendHttpRequestAsync("/bets/get_by_id", Map.of("ids", betIds.stream().map(String::valueOf).collect(Collectors.joining(","))), List.class)
                .map(result -> result);
    }


    public Set<Long> findActiveBookmakerEventIds(final Collection<Long> bookmakerEventIds) {
        final List<Long> result = sendHttpRequest("/bets/find_active_bookmaker_event_ids", Map.of("bookmakerEventIds", bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(","))), List.class);
        // Copies into a set, so duplicate ids collapse; a 404 (null) gives an empty set.
        return result == null ? new HashSet<>() : new HashSet<>(result);
    }

    public Mono<Set<Long>> findActiveBookmakerEventIdsAsync(final Collection<Long> bookmakerEventIds) {
        // On 404 the Mono is empty, so the map to a HashSet never runs and subscribers get no set
        // at all, not an empty one.
        return sendHttpRequestAsync("/bets/find_active_bookmaker_event_ids", Map.of("bookmakerEventIds", bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(","))), List.class)
                .map(result -> new HashSet<>(result));
    }

    public List<ApiBetDto> findBetsByBookmakerEventId(final List<Long> bookmakerEventIds) {
        return sendHttpRequest("/bets/find_by_bookmaker_event_id/" + bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(",")), List.class);
    }

    public Mono<List<ApiBetDto>> findBetsByBookmakerEventIdAsync(final List<Long> bookmakerEventIds) {
        return sendHttpRequestAsync("/bets/find_by_bookmaker_event_id/" + bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(",")), List.class)
                .map(result -> result);
    }

    public List<ApiBetDto> findSameBets(final Long eventId, final Set<Short> bookmakerIds, final Set<Integer> betCombinationIds, final short periodId) {
        final String bookmakerIdsStr = bookmakerIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        final String betCombinationIdsStr = betCombinationIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        // Builds four segments after the prefix, e.g. eventId 7, bookmakers {1, 2}, combinations
        // {5}, period 0 gives /bets/find_same_bets/7/1,2/5/0. Set iteration order decides id
        // order, and an empty set leaves an empty segment between two slashes.
        return sendHttpRequest("/bets/find_same_bets/" + eventId + "/" + bookmakerIdsStr + "/" + betCombinationIdsStr + "/" + periodId, List.class);
    }

    public Mono<List<ApiBetDto>> findSameBetsAsync(final Long eventId, final Set<Short> bookmakerIds, final Set<Integer> betCombinationIds, final short periodId) {
        final String bookmakerIdsStr = bookmakerIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        final String betCombinationIdsStr = betCombinationIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        return sendHttpRequestAsync("/bets/find_same_bets/" + eventId + "/" + bookmakerIdsStr + "/" + betCombinationIdsStr + "/" + periodId, List.class)
                .map(result -> result);
    }

    public List<ApiBetDto> findSameBets(final Long eventId, final Set<Integer> betCombinationIds, final short periodId) {
        final String betCombinationIdsStr = betCombinationIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        // Same prefix as the four-segment overload with the bookmaker segment left out: 7, {5}, 0
        // gives /bets/find_same_bets/7/5/0.
        return sendHttpRequest("/bets/find_same_bets/" + eventId + "/" + betCombinationIdsStr + "/" + periodId, List.class);
    }

    public Mono<List<ApiBetDto>> findSameBetsAsync(final Long eventId, final Set<Integer> betCombinationIds, final short periodId) {
        final String betCombinationIdsStr = betCombinationIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        return sendHttpRequestAsync("/bets/find_same_bets/" + eventId + "/" + betCombinationIdsStr + "/" + periodId, List.class)
                .map(result -> result);
    }

    public List<ApiBetDto> findBetsByBookmakerEventPeriodBetcombination(final long bookmakerEventId, final short periodId, final int betCombinationId) {
        // Each scalar takes its own segment, e.g. 42, 1, 9 gives
        // /bets/find_by_bookmakerevent_period_betcombination/42/1/9.
        return sendHttpRequest("/bets/find_by_bookmakerevent_period_betcombination/" + bookmakerEventId + "/" + periodId + "/" + betCombinationId, List.class);
    }

    public Mono<List<ApiBetDto>> findBetsByBookmakerEventPeriodBetcombinationAsync(final long bookmakerEventId, final short periodId, final int betCombinationId) {
        return sendHttpRequestAsync("/bets/find_by_bookmakerevent_period_betcombination/" + bookmakerEventId + "/" + periodId + "/" + betCombinationId, List.class)
                .map(result -> result);
    }

    public List<ApiBetDto> findArbableBetsByBookmakerEventId(final List<Long> bookmakerEventIds) {
        return sendHttpRequest("/bets/find_arbable_by_bookmaker_event_id/" + bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(",")), List.class);
    }

    public Mono<List<ApiBetDto>> findArbableBetsByBookmakerEventIdAsync(final List<Long> bookmakerEventIds) {
        return sendHttpRequestAsync("/bets/find_arbable_by_bookmaker_event_id/" + bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(",")), List.class)
                .map(result -> result);
    }


    public List<ApiBetDto> findFreshBets(final Long minKafkaOffset,
                                         final Long minMessageTime,
                                         final Long minKoefLastModifiedTime,
                                         final Short bookmakerId,
                                         final Set<Short> sportIds,
                                         final Boolean onlyBack,
                                         final Boolean onlyMain,
                                         final Boolean onlyOriginal,
                                         final Set<Long> bookmakerEvents) {
        // Only non-null arguments become form fields, so omitted filters are simply absent. The
        // map itself is never null, so the request is always a POST even when every argument is
        // null. Numbers and booleans are sent via string concatenation, e.g. onlyBack true gives
        // onlyBack=true.
        final Map<String, String> params = new HashMap<>();

        if (bookmakerId != null)
            params.put("bookmakerId", "" + bookmakerId);
        if (minKafkaOffset != null)
            params.put("minKafkaOffset", "" + minKafkaOffset);
        if (minMessageTime != null)
            params.put("minMessageTime", "" + minMessageTime);
        if (minKoefLastModifiedTime != null)
            params.put("minKoefLastModifiedTime", "" + minKoefLastModifiedTime);
        // Set contents are comma-joined; an empty set still adds the key with an empty value.
        if (sportIds != null)
            params.put("sportIds", sportIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        if (onlyBack != null)
            params.put("onlyBack", "" + onlyBack);
        if (onlyMain != null)
            params.put("onlyMain", "" + onlyMain);
        if (bookmakerEvents != null)
            params.put("bookmakerEventIds", bookmakerEvents.stream().map(String::valueOf).collect(Collectors.joining(",")));

        if (onlyOriginal != null)
            params.put("onlyOriginal", "" + onlyOriginal);

        return sendHttpRequest("/bets/find_fresh", params, List.class);
    }

    public Mono<List<ApiBetDto>> findFreshBetsAsync(final Long minKafkaOffset,
                                                    final Long minMessageTime,
                                                    final Long minKoefLastModifiedTime,
                                                    final Short bookmakerId,
                                                    final Set<Short> sportIds,
                                                    final Boolean onlyBack,
                                                    final Boolean onlyMain,
                                                    final Boolean onlyOriginal,
                                                    final Set<Long> bookmakerEvents) {
        // Builds the same field map as findFreshBets, so a change to one has to be made in both.
        final Map<String, String> params = new HashMap<>();

        if (bookmakerId != null)
            params.put("bookmakerId", "" + bookmakerId);
        if (minKafkaOffset != null)
            params.put("minKafkaOffset", "" + minKafkaOffset);
        if (minMessageTime != null)
            params.put("minMessageTime", "" + minMessageTime);
        if (minKoefLastModifiedTime != null)
            params.put("minKoefLastModifiedTime", "" + minKoefLastModifiedTime);
        if (sportIds != null)
            params.put("sportIds", sportIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        if (onlyBack != null)
            params.put("onlyBack", "" + onlyBack);
        if (onlyMain != null)
            params.put("onlyMain", "" + onlyMain);
        if (bookmakerEvents != null)
            params.put("bookmakerEventIds", bookmakerEvents.stream().map(String::valueOf).collect(Collectors.joining(",")));

        if (onlyOriginal != null)
            params.put("onlyOriginal", "" + onlyOriginal);

        return sendHttpRequestAsync("/bets/find_fresh", params, List.class)
                .map(result -> result);
    }


    /**** СЛУЖЕБНЫЕ МЕТОДЫ ****/


    private <T> T sendHttpRequest(final String uri, final Class<T> responseClass) {
        // A null map selects GET in the three-argument overload.
        return sendHttpRequest(uri, null, responseClass);
    }

    private <T> T sendHttpRequest(final String uri, final Map<String, String> postParameters, final Class<T> responseClass) {
        final HttpRequest request;

        // A non-null map, even an empty one, selects a form-encoded POST.
        if (postParameters != null) {
            request = HttpRequest.newBuilder(URI.create(baseUrl + uri))
                    .POST(HttpRequest.BodyPublishers.ofString(HttpUtils.mapToFormData(postParameters)))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/x-kryo")
                    .build();
        } else {
            request = HttpRequest.newBuilder(URI.create(baseUrl + uri))
                    .GET()
                    .header("Accept", "application/x-kryo")
                    .build();
        }

        try {
            // Blocks the calling thread until the whole body has been read into memory.
            final HttpResponse<byte[]> response = httpClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
            if (response.statusCode() == 200) {
                final Input input = new Input(response.body());
                // readClassAndObject reads the class from the stream itself, so responseClass only
                // checks the result by cast; a mismatch throws ClassCastException, which the catch
                // below wraps.
                return responseClass.cast(apiSerializer.getSerializer().readClassAndObject(input));
            } else if (response.statusCode() == 404) {
                return null;
            } else {
                // Other codes throw here, and the catch below wraps this exception again, so
                // callers see it as the cause of the outer RuntimeException.
                throw new RuntimeException("Error executing HTTP request: " + request.toString() + "; Post parameters: " + convertMap2String(postParameters) + "; HTTP response code: " + response.statusCode());
            }
        } catch (Exception e) {
            // Also wraps IOException and InterruptedException from send and any Kryo decoding
            // failure; the message carries the request and its parameters.
            throw new RuntimeException("Error executing HTTP request: " + request.toString() + "; Post parameters: " + convertMap2String(postParameters), e);
        }
    }

    private <T> Mono<T> sendHttpRequestAsync(final String uri, final Class<T> responseClass) {
        return sendHttpRequestAsync(uri, null, responseClass);
    }

    private <T> Mono<T> sendHttpRequestAsync(final String uri, final Map<String, String> postParameters, final Class<T> responseClass) {
        // Nothing is sent until the returned Mono is subscribed; exchange() only describes the
        // call.
        final Mono<ClientResponse> response;

        if (postParameters != null) {
            response = webClient.post()
                    .uri(URI.create(baseUrl + uri))
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .header("Accept", "application/x-kryo")
                    .body(BodyInserters.fromValue(HttpUtils.mapToFormData(postParameters)))
                    .exchange();
        } else {
            response = webClient.get()
                    .uri(URI.create(baseUrl + uri))
                    .header("Accept", "application/x-kryo")
                    .exchange();
        }

        try {
            // The body of any answer other than 200 is released first, so its connection goes back
            // to the pool. 404 is then filtered out, so not-found completes the Mono empty; Reactor
            // cannot emit null.
            return response.flatMap(clientResponse -> clientResponse.statusCode().value() == 200 ? Mono.just(clientResponse) : clientResponse.releaseBody().thenReturn(clientResponse))
                    .filter(clientResponse -> clientResponse.statusCode().value() != 404).map(clientResponse -> {
                // Only 200 passes unchanged; any other code left after the filter fails the Mono
                // with that status in the message.
                if (clientResponse.statusCode().value() == 200 || clientResponse.statusCode().value() == 404) {
                    return clientResponse;
                } else {
                    throw new RuntimeException("Error executing HTTP request: " + uri + "; Post parameters: " + convertMap2String(postParameters) + "; HTTP response code: " + clientResponse.statusCode().value());
                }
            }).flatMap(clientResponse -> {
                // Reads the full body as one byte array before decoding.
                return clientResponse.bodyToMono(byte[].class);
            }).map(bytes -> {
                if (bytes != null) {
                    final Input input = new Input(bytes);
                    // Decoding runs on whichever thread delivers the bytes, and the serializer's
                    // ThreadLocal gives that thread its own Kryo.
                    return responseClass.cast(apiSerializer.getSerializer().readClassAndObject(input));
                } else {
                    return null;
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while assembling the pipeline reach this catch; failures
            // after subscription travel as error signals on the returned Mono.
            throw new RuntimeException("Error executing HTTP request: " + uri + "; Post parameters: " + convertMap2String(postParameters), e);
        }
    }

    /**
     * Renders parameters for error messages, e.g. a map holding a=1 gives {a=1}, and null gives
     * "null"; entry order follows the map's iteration order.
     */
    public String convertMap2String(final Map<String, String> map) {
        if (map == null) {
            return "null";
        }

        return map.keySet().stream()
                .map(key -> key + "=" + map.get(key))
                .collect(Collectors.joining(", ", "{", "}"));
    }



    /**
     * Takes prebuilt clients, so no timeout is applied here and only their own settings hold;
     * apiSerializer still comes from its field initializer.
     */
    public ReactiveBetsRepositoryHttpClient(final String baseUrl,
                                            final WebClient webClient,
                                            final HttpClient httpClient) {
        this.baseUrl = baseUrl;
        this.webClient = webClient;
        this.httpClient = httpClient;
    }


}
