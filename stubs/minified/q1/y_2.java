// Stand-in for minified outside code that no registry serves under this name, written from its one
// caller (app.annotations.RepeatableAnnotations): a.a() is the id of the repeatable annotation.
package q1;

import G1.b_2;

public final class y_2 {
    public static final y_2 a = new y_2();

    private y_2() {
    }

    public b_2 a() {
        return b_2.m(z_2.j);
    }
}
