// Stand-in for the support library's obfuscated annotation name android.support.annotation.g0.
package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface g0 {
}
