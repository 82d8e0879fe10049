// Stand-in for minified outside code that no registry serves under this name, written from its one
// caller (app.annotations.RepeatableAnnotations): a class that the caller hands in, which shows each
// of its annotations to a visitor.
package z1;

import G1.b_2;
import h1.Y_2;

public interface p_2 {
    // Calls visitor.c() for each annotation of the class, then visitor.a(); cached may be null.
    void c(c_2 visitor, byte[] cached);

    // Visits the arguments of one annotation.
    interface a_2 {
    }

    // Visits the annotations of a class.
    interface c_2 {
        a_2 c(b_2 classId, Y_2 source);

        void a();
    }
}
