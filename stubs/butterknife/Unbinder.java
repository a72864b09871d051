// Stand-in for ButterKnife's Unbinder: what a view binding is.
package butterknife;

public interface Unbinder {}
