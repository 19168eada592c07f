package com.quamelio.hfmobile;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;

public class SplashActivityTest extends ForumTest {
    @Test
    public void logsIn() {
        SplashActivity a = logIn("alice", "alicepass");
        ListView home = a.findViewById(R.id.listHome);
        assertEquals(5, home.getCount());
        assertEquals("alice", a.getSupportActionBar().getSubtitle());
    }
}
