/*
 * Declares the library's own FileProvider subclass, adding no behavior of its own.
 */
package com.maning.updatelibrary;

import android.support.v4.content.FileProvider;

public class MNUpdateApkFileProvider extends FileProvider {
}
