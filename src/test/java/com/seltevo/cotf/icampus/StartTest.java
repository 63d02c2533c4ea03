package com.seltevo.cotf.icampus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.seltevo.cotf.icampus.util.HYConfig;

import org.junit.Test;

public class StartTest extends AppTestBase {
    @Test
    public void configuredStartLoadsTheBoard() throws Exception {
        configure(school.getUrl());
        MainActivity activity = startMain();
        assertEquals(school.getUrl(), HYConfig.API_HOST);
        assertTrue(waitFor(() -> school.getDevice(HYConfig.uuid) != null));
    }
}
