// Stand-in for OkGo 3 (com.lzy.okgo.request.PostRequest): a POST of form params, multipart when a file is added.
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import java.io.File;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PostRequest<T> extends Request<T, PostRequest<T>> {
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();
    private final LinkedHashMap<String, MultipartBody.Part> fileParams = new LinkedHashMap<>();

    public PostRequest(String url) {
        super(url);
    }

    /** 同名参数覆盖(调用处都用默认的isReplace), null值不加 */
    public PostRequest<T> params(String key, String value, boolean... isReplace) {
        if (key != null && value != null) {
            params.put(key, value);
        }
        return this;
    }

    public PostRequest<T> params(String key, File file, String fileName) {
        return params(key, file, fileName, null);
    }

    /** 文件参数, 未给类型时按文件名猜 */
    public PostRequest<T> params(String key, File file, String fileName, MediaType contentType) {
        if (contentType == null) {
            String type = URLConnection.guessContentTypeFromName(fileName);
            contentType = MediaType.parse(type != null ? type : "application/octet-stream");
        }
        // A second file under the same key replaces the first in this stub. OkGo instead keeps a
        // list of files for each key and sends all of them.
        fileParams.put(key, MultipartBody.Part.createFormData(key, fileName, RequestBody.create(contentType, file)));
        return this;
    }

    @Override
    protected RequestBody generateBody() {
        if (fileParams.isEmpty()) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                form.add(entry.getKey(), entry.getValue());
            }
            return form.build();
        }
        MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            multipart.addFormDataPart(entry.getKey(), entry.getValue());
        }
        for (MultipartBody.Part part : fileParams.values()) {
            multipart.addPart(part);
        }
        return multipart.build();
    }
}
