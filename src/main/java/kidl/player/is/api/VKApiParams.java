package kidl.player.is.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A method name and its parameters. toString is the form-encoded POST body; the method name is
 * not part of it.
 */
public class VKApiParams {

    public String method_name;
    private final LinkedHashMap<String, String> params = new LinkedHashMap<>();

    public VKApiParams(String method_name) {
        this.method_name = method_name;
    }

    /**
     * A key put again keeps its place and takes the new value.
     */
    public void put(String key, Object value) {
        params.put(key, String.valueOf(value));
    }

    public boolean contains(String key) {
        return params.containsKey(key);
    }

    @Override
    public String toString() {
        StringBuilder body = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return body.toString();
    }
}
