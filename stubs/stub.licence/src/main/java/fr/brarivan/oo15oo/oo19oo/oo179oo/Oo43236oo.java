/* Stand-in for the licence handle: only what fr.brarivan.dsl.viewpoint.collab calls. Never available. */
package fr.brarivan.oo15oo.oo19oo.oo179oo;

public final class Oo43236oo {
    private Oo43236oo() {
    }

    public boolean isAvailable(boolean check) {
        return false;
    }

    public void release() {
    }
}
