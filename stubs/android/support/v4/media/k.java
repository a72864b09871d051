// Stand-in for the support library's rating: the code only names the type.
package android.support.v4.media;

public class k {}
