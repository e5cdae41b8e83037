/*
 * Connects Spring MVC body conversion to a Kryo serializer held by RestApiKryoSerializer. Reads
 * decode a class-tagged object from the request stream, and writes encode one onto the response
 * stream and then flush it.
 */
package com.meldafen.bets.repository.springconfig;

import com.meldafen.bets.repository.api.RestApiKryoSerializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.IOException;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;

/**
 * Reads and writes request and response bodies with Kryo
 * under the application/x-kryo media type.
 */
public class KryoHttpMessageConverter extends AbstractHttpMessageConverter<Object> {

    public static final MediaType KRYO = new MediaType("application", "x-kryo");

    RestApiKryoSerializer apiSerializer = new RestApiKryoSerializer();

    public KryoHttpMessageConverter() {
        super(KryoHttpMessageConverter.KRYO);
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        // Every class is assignable to Object, so this converter claims all types. Which converter
        // is used is settled by media type and converter order.
        return Object.class.isAssignableFrom(clazz);
    }

    @Override
    protected Object
    readInternal(Class<? extends Object> clazz, HttpInputMessage inputMessage) throws IOException
    {
        Input input = new Input(inputMessage.getBody());
        // The class is read from the stream itself, so the requested clazz is not consulted. The
        // body must have been written with writeClassAndObject.
        return apiSerializer.getSerializer().readClassAndObject(input);
    }

    @Override
    protected void writeInternal(Object object, HttpOutputMessage outputMessage) throws IOException {
        Output output = new Output(outputMessage.getBody());
        apiSerializer.getSerializer().writeClassAndObject(output, object);
        // Kryo's Output buffers its data, so without this flush the end of the body may never
        // reach the response.
        output.flush();
    }

    @Override
    protected MediaType getDefaultContentType(Object object) {
        return KRYO;
    }
}
