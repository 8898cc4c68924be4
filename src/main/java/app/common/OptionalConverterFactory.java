/*
 * A Retrofit converter factory that wraps the next matching response converter. It returns null
 * for a body whose declared length is zero instead of passing that body on.
 */
package app.common;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;



public class OptionalConverterFactory extends Converter.Factory {
    @Override

    public Converter<ResponseBody, ?> responseBodyConverter (Type type, Annotation[] parameterAnnotations, Retrofit retrofit){

        final Converter<ResponseBody, ?> delegate = retrofit.nextResponseBodyConverter(this, type, parameterAnnotations);
        return body -> {
            return readOrNull(delegate, body);
        };
    }

    // Empty bodies are converted to null instead of being passed to the delegate.
    private static Object readOrNull(Converter<ResponseBody, ?> delegate, ResponseBody body) throws IOException {
        // A length of -1 means the length is unknown, so such bodies still go to the delegate.
        if (body.contentLength() == 0) {
            return null;
        } else {
            return delegate.convert(body);
        }
    }
}
