/*
 * Gives Gson the ApiResponse type, through its type argument, when uploadFile parses a server
 * reply.
 */
package unnamed;

import com.google.gson.reflect.TypeToken;

public class ResponseTypeToken extends TypeToken<ApiResponse> {
    public final PhotoBridge photoBridge;

    public ResponseTypeToken(PhotoBridge photoBridge) {
        this.photoBridge = photoBridge;
    }
}
