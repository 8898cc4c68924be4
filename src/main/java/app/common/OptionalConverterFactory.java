package app.common;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import mc.f_2;
import mc.u_2;

import yb.j0_2;

public class OptionalConverterFactory extends f_2.a_2 {
    @Override

    public f_2<j0_2, ?> d (Type type, Annotation[] parameterAnnotations, u_2 retrofit){

        final f_2<j0_2, ?> delegate = retrofit.f(this, type, parameterAnnotations);
        return body -> {
            return readOrNull(delegate, body);
        };
    }

    // Empty bodies are converted to null instead of being passed to the delegate.
    private static Object readOrNull(f_2<j0_2, ?> delegate, j0_2 body) throws IOException {
        if (body.e() == 0) {
            return null;
        } else {
            return delegate.a(body);
        }
    }
}
