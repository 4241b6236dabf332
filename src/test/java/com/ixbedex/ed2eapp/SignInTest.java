package com.ixbedex.ed2eapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SignInTest extends AppTestBase {

    @Test
    public void signInOpensHomeWithTheSession() {
        signIn("2348010000001", "123456");
        assertEquals("+2348010000001", prefs().getString("mobile_number", null));
    }
}
