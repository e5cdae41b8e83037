/*
 * Converts one entity to a DTO; the default list overload maps each element, in order, into a new
 * ArrayList sized to the input.
 */
package com.meldafen.bets.repository.core;

import java.util.ArrayList;
import java.util.List;

public interface GenericDtoConverter<E, D> {
    D toDto(E entity);

    default List<D> toDto(List<E> inputList) {
        List<D> result = new ArrayList<>(inputList.size());
        for (E e : inputList) {
            result.add(toDto(e));
        }
        return result;
    }
}
