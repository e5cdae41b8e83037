/*
 * Encodes a MarketAndBetType as just its short id and resolves it back through MarketAndBetType's
 * id lookup. The reader gets whatever instance the lookup holds for that id, not a newly built
 * object.
 */
package com.meldafen.bets.repository.messaging;

import com.meldafen.config.statical.MarketAndBetType;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.serializers.ImmutableSerializer;

public class MarketAndBetTypeSerializer extends ImmutableSerializer<MarketAndBetType> {


    @Override
    public void write (Kryo kryo, Output output, MarketAndBetType object) {
        // Two bytes per value: the id alone stands for the whole object on the wire.
        output.writeShort(object.id);
    }

    @Override
    public MarketAndBetType read (Kryo kryo, Input input, Class<? extends MarketAndBetType> type) {
        short id = input.readShort();
        MarketAndBetType marketAndBetTypeById = MarketAndBetType.getMarketAndBetTypeById(id);
        // An id with no match fails here rather than leaving a null market type in a BetSpecDto.
        if (marketAndBetTypeById == null)
            throw new RuntimeException("Can't resolve MarketAndBetType id=" +id);

        return marketAndBetTypeById;
    }

}
