/*
 * Fetches bet data from a remote HTTP service and decodes the Kryo-serialized responses. Each
 * public query method builds either a path, with ids joined by commas into a segment, or a
 * form-parameter map, and then calls sendHttpRequest. That method sends a GET when no map is given
 * and a url-encoded POST when one is. All calls share one pooled connection manager, one
 * keep-alive strategy and one serializer held in fields, while a new client object is built for
 * each call over that pool. A 200 response is deserialized and cast by the caller, a 404 becomes
 * null, and any other status or error becomes a RuntimeException.
 */
package com.meldafen.bets.repository.api;

import com.esotericsoftware.kryo.io.Input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HttpContext;

public class BetsRepositoryHttpClient {

    /**
     * Passed to the pool as connection time-to-live in milliseconds, so a pooled connection lives
     * at most 10,000 ms in total.
     */
    private static final long POOL_CONNECTION_TTL = 10 * 1000L; // 10 seconds

    private final String baseUrl;
    private final int defaultTimeout;

    private final RestApiKryoSerializer apiSerializer = new RestApiKryoSerializer();

    /**
     * The parent returns -1 when the response has no Keep-Alive timeout, which means keep the
     * connection indefinitely. This replaces that with 5000 ms, so such connections are reused for
     * at most 5 seconds.
     */
    private final ConnectionKeepAliveStrategy keepAliveStrategy
            = new DefaultConnectionKeepAliveStrategy() {
        @Override
        public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
            long keepAlive = super.getKeepAliveDuration(response, context);
            if (keepAlive == -1) {
                keepAlive = 5000;
            }
            return keepAlive;
        }
    };

    /**
     * Shared by every request this object sends. It is either built by the constructor with 200
     * total connections or supplied by the caller, whose own limits then apply.
     */
    private final PoolingHttpClientConnectionManager cm;

    /**
     * Defaults to 20 connections per route.
     */
    public BetsRepositoryHttpClient(final String baseUrl, final int defaultTimeout) {
        this(baseUrl, defaultTimeout, 20);
    }

    /**
     * defaultTimeout is in milliseconds and is used for the socket, connect and pool-lease
     * timeouts alike. The pool total stays capped at 200, so a per-route value above that is
     * limited by the total.
     */
    public BetsRepositoryHttpClient(final String baseUrl, final int defaultTimeout, final int maxConnectionsPerRoute) {
        this.baseUrl = baseUrl;
        cm = new PoolingHttpClientConnectionManager(POOL_CONNECTION_TTL, TimeUnit.MILLISECONDS);
        cm.setMaxTotal(200);
        cm.setDefaultMaxPerRoute(maxConnectionsPerRoute);
        this.defaultTimeout = defaultTimeout;
    }

    /**
     * Uses a 500 ms timeout and 20 connections per route.
     */
    public BetsRepositoryHttpClient(final String baseUrl) {
        this(baseUrl, 500);
    }

    /**
     * The given manager is used as is, with no TTL or limits set on it here.
     */
    public BetsRepositoryHttpClient(final String baseUrl, final int defaultTimeout,
            final PoolingHttpClientConnectionManager cm) {
        this.baseUrl = baseUrl;
        this.defaultTimeout = defaultTimeout;
        this.cm = cm;
    }

    /**
     * The id is concatenated into the GET path as given. A 404 gives null from sendHttpRequest,
     * which becomes an empty Optional.
     */
    public Optional<ApiBetDto> getBet(final String id) {
        final ApiBetDto result = (ApiBetDto) sendHttpRequest(
                "/bets/get_by_id/" + id
        );
        return Optional.ofNullable(result);
    }

    /**
     * The ids go into the path, for example [1, 2, 3] gives /bets/find_by_event_id/1,2,3. An empty
     * list leaves the path ending in a slash, and a 404 returns null rather than an empty list.
     */
    @SuppressWarnings("unchecked")
    public List<ApiBetDto> findBetsByEventId(final List<Long> eventIds) {
        return (List<ApiBetDto>) sendHttpRequest(
                "/bets/find_by_event_id/" + eventIds.stream().map(String::valueOf).collect(Collectors.joining(","))
        );
    }

    /**
     * A non-null parameter map makes this a POST, with all ids in one "ids" form field, for
     * example "a,b".
     */
    @SuppressWarnings("unchecked")
    public List<ApiBetDto> findBetsByIds(final Collection<String> betIds) {
        return (List<ApiBetDto>) sendHttpRequest(
                "/bets/get_by_id",
                Map.of("ids", betIds.stream().map(String::valueOf).collect(Collectors.joining(",")))
        );
    }

    @SuppressWarnings("unchecked")
    public Set<Long> findActiveBookmakerEventIds(final Collection<Long> bookmakerEventIds) {
        final List<Long> ids = (List<Long>) sendHttpRequest(
                "/bets/find_active_bookmaker_event_ids",
                Map.of("bookmakerEventIds", bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(",")))
        );
        // Duplicate ids in the response collapse into one set entry; a 404 (null) gives an empty
        // set.
        return ids == null ? new HashSet<>() : new HashSet<>(ids);
    }

    @SuppressWarnings("unchecked")
    public List<ApiBetDto> findBetsByBookmakerEventId(final List<Long> bookmakerEventIds) {
        return (List<ApiBetDto>) sendHttpRequest(
                "/bets/find_by_bookmaker_event_id/" + bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(","))
        );
    }

    /**
     * Four path segments; an empty set leaves an empty segment, for example
     * /bets/find_same_bets/7//12,13/1. The overload below uses the same prefix with three
     * segments.
     */
    @SuppressWarnings("unchecked")
    public List<ApiBetDto> findSameBets(final Long eventId, final Set<Short> bookmakerIds, Set<Integer> betCombinationIds, short periodId) {
        final String bookmakerIdsStr = bookmakerIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        final String betCombinationIdsStr = betCombinationIds.stream().map(String::valueOf).collect(Collectors.joining(","));

        return (List<ApiBetDto>) sendHttpRequest(
                "/bets/find_same_bets/" + eventId
                        + "/" + bookmakerIdsStr
                        + "/" + betCombinationIdsStr
                        + "/" + periodId
        );
    }

    @SuppressWarnings("unchecked")
    public List<ApiBetDto> findSameBets(final Long eventId, final Set<Integer> betCombinationIds, short periodId) {
        final String betCombinationIdsStr = betCombinationIds.stream().map(String::valueOf).collect(Collectors.joining(","));

        return (List<ApiBetDto>) sendHttpRequest(
                "/bets/find_same_bets/" + eventId + "/" + betCombinationIdsStr + "/" + periodId
        );
    }

    /**
     * Sent as a GET with the three values as path segments, in the order bookmaker event, period,
     * bet combination.
     */
    @SuppressWarnings("unchecked")
    public List<ApiBetDto> findBetsByBookmakerEventPeriodBetcombination(final long bookmakerEventId, final short periodId, final int betCombinationId) {
        return (List<ApiBetDto>) sendHttpRequest(
                "/bets/find_by_bookmakerevent_period_betcombination/" + bookmakerEventId + "/" + periodId + "/" + betCombinationId
        );
    }

    @SuppressWarnings("unchecked")
    public List<ApiBetDto> findArbableBetsByBookmakerEventId(final List<Long> bookmakerEventIds) {
        return (List<ApiBetDto>) sendHttpRequest(
                "/bets/find_arbable_by_bookmaker_event_id/" + bookmakerEventIds.stream().map(String::valueOf).collect(Collectors.joining(","))
        );
    }

    /**
     * Only non-null arguments become form fields. With every argument null the map is empty but
     * not null, so the call is still a POST. Booleans are sent as "true" or "false", and an empty
     * set is sent as an empty string.
     */
    @SuppressWarnings("unchecked")
    public List<ApiBetDto> findFreshBets(final Long minKafkaOffset,
                                         final Long minMessageTime,
                                         final Long minKoefLastModifiedTime,
                                         final Short bookmakerId,
                                         final Set<Short> sportIds,
                                         final Boolean onlyBack,
                                         final Boolean onlyMain,
                                         final Boolean onlyOriginal,
                                         final Set<Long> bookmakerEvents
    ) {
        // A HashMap, so the order of fields in the form body is not fixed.
        final Map<String, String> params = new HashMap<>();
        if (bookmakerId != null) {
            params.put("bookmakerId", "" + bookmakerId);
        }
        if (minKafkaOffset != null) {
            params.put("minKafkaOffset", "" + minKafkaOffset);
        }
        if (minMessageTime != null) {
            params.put("minMessageTime", "" + minMessageTime);
        }
        if (minKoefLastModifiedTime != null) {
            params.put("minKoefLastModifiedTime", "" + minKoefLastModifiedTime);
        }
        if (sportIds != null) {
            params.put("sportIds", sportIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (onlyBack != null) {
            params.put("onlyBack", "" + onlyBack);
        }
        if (onlyMain != null) {
            params.put("onlyMain", "" + onlyMain);
        }
        if (bookmakerEvents != null) {
            params.put("bookmakerEventIds", bookmakerEvents.stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (onlyOriginal != null) {
            params.put("onlyOriginal", "" + onlyOriginal);
        }

        return (List<ApiBetDto>) sendHttpRequest("/bets/find_fresh", params);
    }

    /**
     * A null map is what selects GET in the overload below.
     */
    private Object sendHttpRequest(final String uri) {
        return sendHttpRequest(uri, null);
    }

    @SneakyThrows
    private Object sendHttpRequest(final String uri, final Map<String, String> postParameters) {

        RequestConfig requestConfig = RequestConfig.custom()
                .setSocketTimeout(defaultTimeout)
                .setConnectTimeout(defaultTimeout)
                .setConnectionRequestTimeout(defaultTimeout)
                .build();

        // A new client is built per call, but it is backed by the shared pool cm, so connections
        // carry over between calls. The client itself is not closed here.
        CloseableHttpClient client = HttpClients
                .custom()
                .setConnectionManager(cm)
                .setKeepAliveStrategy(keepAliveStrategy)
                .setDefaultHeaders(Set.of(new BasicHeader("Accept", "application/x-kryo")))
                .setDefaultRequestConfig(requestConfig)
                .build();

        final HttpRequestBase request;
        if(postParameters != null) {
            HttpPost post = new HttpPost(baseUrl + uri);
            List<NameValuePair> params = new ArrayList<>();
            for (Map.Entry<String, String> entry : postParameters.entrySet()) {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            post.setEntity(new UrlEncodedFormEntity(params));

            request = post;
        } else {
            request = new HttpGet(baseUrl + uri);
        }

        try {
            final HttpResponse response = client.execute(request);
            // readClassAndObject takes the class from the stream itself. The caller's cast
            // therefore depends on what the server wrote, and a mismatch fails in the caller, not
            // here.
            if (response.getStatusLine().getStatusCode() == 200) {
                final Input input = new Input(response.getEntity().getContent());
                return apiSerializer.getSerializer().readClassAndObject(input);
            } else if (response.getStatusLine().getStatusCode() != 404) {
                throw new RuntimeException("Error executing HTTP request: " + request.toString() + "; Post parameters: " + convertMap2String(postParameters) + "; HTTP response code: " + response.getStatusLine().getStatusCode());
            } else {
                return null;
            }
        } catch(Exception e) {
            throw new RuntimeException("Error executing HTTP request: " + request.toString() + "; Post parameters: " + convertMap2String(postParameters), e);
        } finally{
            // Runs on every path, so the connection goes back to the pool and the per-route limit
            // is not used up by failed or finished requests.
            request.releaseConnection();
        }
    }

    /**
     * Used in error messages. A GET has a null map and prints "null", and a POST prints, for
     * example, {ids=a,b}.
     */
    public String convertMap2String(Map<String, String> map) {
        if(map == null) {
            return "null";
        }
        return map.keySet().stream()
                .map(key -> key + "=" + map.get(key))
                .collect(Collectors.joining(", ", "{", "}"));
    }

}
