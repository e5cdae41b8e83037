/*
 * Exercises CyclicBuffer, which keeps values under long indexes inside a window of as many
 * consecutive indexes as its length. It allows several values per index and is read through its
 * inner Iterator from a start index. The tests show that putting at index n drops indexes at or
 * below n minus the length. Reads go in index order and then in put order within an index.
 */
package com.meldafen.bets.repository.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class CyclicBufferTest {


    @Test
    void bufferSize2() {
        // With length 2 the values span only indexes 0 and 1, so nothing is dropped.
        CyclicBuffer<Integer> b = new CyclicBuffer<>(2);
        b.putValue(0, 10);
        b.putValue(0, 11);
        b.putValue(1, 12);
        b.putValue(0, 13);
        b.putValue(1, 14);

        Assertions.assertEquals(List.of(10, 11, 13, 12, 14), fetchAll(b,0));
    }


    @Test
    void bufferSize3() {
        CyclicBuffer<Integer> b = new CyclicBuffer<>(3);
        b.putValue(0, 10);
        b.putValue(0, 11);
        b.putValue(1, 12);
        b.putValue(0, 13);
        b.putValue(1, 14);
        b.putValue(2, 15);

        Assertions.assertEquals(List.of(10, 11, 13, 12, 14, 15), fetchAll(b,0));
        b.putValue(2, 16);
        // Index 3 moves the window to 1..3, dropping index 0's 10, 11 and 13, while a start of 0
        // still reads from the oldest kept index.
        b.putValue(3, 17);
        Assertions.assertEquals(List.of(12, 14, 15, 16, 17), fetchAll(b,0));
        // A start of 2 skips index 1's values 12 and 14.
        Assertions.assertEquals(List.of(15, 16, 17), fetchAll(b,2));

        // Index 6 moves the window to 4..6, so every earlier value is dropped.
        b.putValue(6, 18);
        Assertions.assertEquals(List.of(18), fetchAll(b,0));
        Assertions.assertEquals(List.of(18), fetchAll(b,4));
        b.putValue(4, 19);
        // 19 at index 4 stays inside 4..6 and is read before 18 because order follows index, not
        // put time.
        Assertions.assertEquals(List.of(19,18), fetchAll(b,0));
        Assertions.assertEquals(List.of(19,18), fetchAll(b,4));

        // Index 7 moves the window to 5..7, dropping index 4's 19.
        b.putValue(7, 20);
        Assertions.assertEquals(List.of(18,20), fetchAll(b,0));
        Assertions.assertEquals(List.of(18,20), fetchAll(b,5));
    }

    /**
     * An iterator still on index 0 when the window moves to 2..4 reads each retained value once,
     * in index order, and nothing from the reused slots under their old indexes.
     */
    @Test
    void iteratorOvertakenByTheWindow() {
        CyclicBuffer<Integer> b = new CyclicBuffer<>(3);
        b.putValue(0, 10);
        b.putValue(0, 11);
        var i = b.new Iterator(0);
        Assertions.assertEquals(10, i.next());

        // Index 3 moves the window to 1..3 and index 4 then moves it to 2..4, so 11, still unread
        // at index 0, is lost.
        b.putValue(3, 13);
        b.putValue(3, 14);
        b.putValue(4, 15);
        List<Integer> rest = new ArrayList<>();
        while (i.hasNext())
            rest.add(i.next());
        Assertions.assertEquals(List.of(13, 14, 15), rest);
    }

    /**
     * Writers that move to the same new index at once, as concurrent Kafka and POST /bets updates
     * do, each keep their value. Every round moves a whole window ahead, so before each round the
     * buffer holds just the previous round's values.
     */
    @Test
    void concurrentPutsAtANewIndexKeepEveryValue() throws Exception {
        int threads = 2;
        int rounds = 200;
        int length = 100_000;
        CyclicBuffer<Integer> b = new CyclicBuffer<>(length);
        List<Integer> counts = new ArrayList<>();
        // The barrier action runs once per trip after both threads arrive and records the buffer's
        // size. The first trip comes before any put and records 0, which is removed below.
        CyclicBarrier barrier = new CyclicBarrier(threads, () -> counts.add(fetchAll(b, 0).size()));
        ExecutorService executor = Executors.newFixedThreadPool(threads);
        List<Future<Object>> writers = new ArrayList<>();
        for (int t = 0; t < threads; ++t) {
            writers.add(executor.submit(() -> {
                for (int round = 1; round <= rounds; ++round) {
                    barrier.await();
                    // Round r writes at r times length, one full window past round r - 1, so the
                    // previous round's values drop out; round 3 writes at 300,000.
                    b.putValue((long) round * length, round);
                }
                // This extra trip records round 200's count, giving 201 entries in all.
                barrier.await();
                return null;
            }));
        }
        // get waits for each writer and rethrows any failure inside it, so errors on worker
        // threads fail the test.
        for (Future<Object> writer : writers)
            writer.get();
        executor.shutdown();

        counts.remove(0);
        Assertions.assertEquals(Collections.nCopies(rounds, threads), counts);
    }

    /**
     * Drains a fresh iterator from the given start index until hasNext is false.
     */
    private static List<Integer> fetchAll(CyclicBuffer<Integer> b, int startIndex) {
        var i = b.new Iterator(startIndex);
        List<Integer> result = new ArrayList<>();
        while (i.hasNext())
            result.add(i.next());
        return result;
    }

}
