// Stand-in for the support library's obfuscated annotation name android.support.annotation.f0.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface f0 {
}
