package com.wellevo.fastjei;

import host.Host;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/** Boots the host stand-in before any test class loads, so every test runs through the mixin-applied classes. */
public class BootHost implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(final LauncherSession session) {
        Host.boot();
    }
}
