/*
 * Serves the "index" view for the root and for any single-segment path, passing the requested path
 * to the view in the model. A POST to hello answers with a fixed text body.
 */
package com.chen.task.controller;

import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class IndexController {

    @GetMapping
    public String index(Map<String, Object> map) {
        map.put("path", "");
        return "index";
    }

    @GetMapping("/{path}")
    public String all(@PathVariable("path") String path, Map<String, Object> map) {
        // The path variable holds the segment without its slash, so a request for /about puts
        // "/about" in the model.
        map.put("path", "/" + path);
        return "index";
    }

    @ResponseBody
    @PostMapping("hello")
    public String hello() {
        return "Hello World";
    }

}
