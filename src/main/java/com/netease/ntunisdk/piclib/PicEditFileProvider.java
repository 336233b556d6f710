/*
 * Subclass of FileProvider that adds no behavior of its own.
 */
package com.netease.ntunisdk.piclib;

import androidx.core.content.FileProvider;

public class PicEditFileProvider extends FileProvider {
}
