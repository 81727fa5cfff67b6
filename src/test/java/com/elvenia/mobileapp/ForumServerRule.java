package com.elvenia.mobileapp;

import org.junit.rules.ExternalResource;

import java.nio.file.Path;
import java.nio.file.Paths;

import forumstub.ForumServer;

/** Starts the forum server's stand-in (stubs/forum-server) for a test class and stops it after. */
public class ForumServerRule extends ExternalResource {
    public ForumServer server;
    private final Path data;

    public ForumServerRule() {
        // The data folder comes from the forum.data system property, which the test run must set.
        this(Paths.get(System.getProperty("forum.data")));
    }

    public ForumServerRule(Path data) {
        this.data = data;
    }

    @Override
    protected void before() throws java.io.IOException {
        // As a ClassRule, started before the class's first test and stopped after its last.
        server = ForumServer.start(data);
    }

    @Override
    protected void after() {
        server.stop();
    }
}
