package com.dorbefen.locationmanager.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HttpResponseTest {

    @Test
    public void successIsOnly200201And204() {
        assertTrue(new HttpResponse(200, "ok").isSuccess());
        assertTrue(new HttpResponse(201, "").isSuccess());
        assertTrue(new HttpResponse(204, "").isSuccess());
        assertFalse(new HttpResponse(202, "").isSuccess());
        assertFalse(new HttpResponse(500, "").isSuccess());
    }

    @Test
    public void nullTextReadsBackEmpty() {
        assertEquals("", new HttpResponse(204, null).getResponseText());
        assertEquals("body", new HttpResponse(200, "body").getResponseText());
    }
}
