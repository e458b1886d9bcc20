package com.dorderel.channelcore.util;

import android.support.v4.content.FileProvider;

/**
 * Serves SystemUtil's authority, the package name plus ".fileProvider". FileProvider serves one
 * authority per declared class, and the chat library's ".fileprovider" takes the plain one.
 */
public class InstallFileProvider extends FileProvider {
}
