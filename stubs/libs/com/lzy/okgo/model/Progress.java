// Stand-in for OkGo 3 (com.lzy.okgo.model.Progress): only the type of FileCallback.downloadProgress's argument (nothing reads it).
package com.lzy.okgo.model;

public class Progress {
}
