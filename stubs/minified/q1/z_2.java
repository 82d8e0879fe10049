// Stand-in for minified outside code that no registry serves under this name, written from its one
// caller (app.annotations.RepeatableAnnotations): the names of annotation classes, all distinct;
// j is the repeatable annotation itself.
package q1;

public final class z_2 {
    public static final String a = "java.lang.annotation.Repeatable";
    public static final String d = "java.lang.annotation.Documented";
    public static final String f = "java.lang.annotation.Retention";
    public static final String i = "java.lang.annotation.Target";
    public static final String j = "kotlin.annotation.Repeatable";
    public static final String k = "kotlin.annotation.MustBeDocumented";
    public static final String l = "kotlin.annotation.Retention";

    private z_2() {
    }
}
