/*
 * Drives the MVC layer through MockMvc with no running server. GET on the root and on /prices both
 * render the index view, whose page shows the request path in the span with id path. POST /hello
 * returns the body Hello World.
 */
package com.chen.task.controller;

import com.chen.task.LocalFeeds;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.web.servlet.MockMvc;

import static org.hamcrest.Matchers.containsString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

class IndexControllerTests extends LocalFeeds {

    @Autowired
    private MockMvc mockMvc;

    @Test
    void rendersTheIndexPageWithThePath() throws Exception {
        mockMvc.perform(get("/"))
                .andExpect(view().name("index"))
                .andExpect(model().attribute("path", ""))
                .andExpect(content().string(containsString("<span id=\"path\"></span>")));
        // The path model attribute carries the request path, so /prices appears inside the span;
        // the root gives an empty string rather than a slash, as the first request checks.
        mockMvc.perform(get("/prices"))
                .andExpect(view().name("index"))
                .andExpect(content().string(containsString("<span id=\"path\">/prices</span>")));
    }

    @Test
    void helloAnswersHelloWorld() throws Exception {
        mockMvc.perform(post("/hello")).andExpect(content().string("Hello World"));
    }
}
