/*
 * Subclasses define the single-entity mapping, and the list form applies it to each element in
 * input order.
 */
package com.meldafen.bets.repository.api;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericDtoConverter<ENTITY, DTO> {
    public abstract DTO toDto(ENTITY input);
    /**
     * Always returns a new list, and a null input list throws NullPointerException.
     */
    public List<DTO> toDto(List<ENTITY> inputList) {
        List<DTO> result = new ArrayList<>();
        for (ENTITY entity : inputList) {
            result.add(toDto(entity));
        }
        return result;
    }
}
