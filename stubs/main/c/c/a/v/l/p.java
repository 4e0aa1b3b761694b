// Stand-in for Glide's obfuscated Target name c.c.a.v.l.p: the place a request's image goes.
package c.c.a.v.l;

public interface p<R> {
}
