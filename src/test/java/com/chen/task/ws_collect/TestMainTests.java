/*
 * Runs the main method of the class named Test in ws_collect and expects its trimmed standard
 * output to be exactly 0.4627. That class is written fully qualified because Test is also the
 * imported JUnit annotation.
 */
package com.chen.task.ws_collect;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;

@ExtendWith(OutputCaptureExtension.class)
class TestMainTests {

    @Test
    void printsThePriceOfANestedTradeMessage(CapturedOutput output) {
        com.chen.task.ws_collect.Test.main(new String[0]);
        assertThat(output.getOut().trim()).isEqualTo("0.4627");
    }
}
