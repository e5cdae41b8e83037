/*
 * Sets up the web layer so request and response bodies can be JSON through Jackson or Kryo binary.
 * JSON is the default content type when negotiation settles on nothing else. Scheduling is also
 * switched on for the application.
 */
package com.meldafen.bets.repository.springconfig;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.web.servlet.config.annotation.ContentNegotiationConfigurer;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableScheduling
public class BetsRepositoryApplicationBeansConfiguration {

    @Bean
    WebMvcConfigurer webConfig() {
        return new WebMvcConfigurer() {
            @Override
            public void configureMessageConverters(List<HttpMessageConverter<?>> messageConverters) {
                // Adding converters here replaces Spring's default converter list. Jackson is
                // added first, so it answers JSON requests before the Kryo converter, which
                // accepts any type, is considered.
                messageConverters.add(new MappingJackson2HttpMessageConverter());
                messageConverters.add(new KryoHttpMessageConverter());
            }

            @Override
            public void configureContentNegotiation(ContentNegotiationConfigurer configurer) {
                configurer.defaultContentType(MediaType.APPLICATION_JSON);
            }
        };
    }
}
