// Stand-in for minified outside code that no registry serves under this name, written from its one
// caller (app.annotations.RepeatableAnnotations): the id of an annotation class, made from its name
// by m(), equal to any other id made from the same name.
package G1;

public final class b_2 {
    private final String name;

    private b_2(String name) {
        this.name = name;
    }

    public static b_2 m(String name) {
        return new b_2(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof b_2 && ((b_2) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
