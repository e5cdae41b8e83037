/*
 * Serves the fixed text "alive" at /alive so a probe can check that the web layer responds.
 */
package com.meldafen.bets.repository.web;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/")
public class SystemController {
    @GetMapping("/alive")
    String alive() {
        return "alive";
    }
}
