// Stand-in for minified outside code that no registry serves under this name, written from its one
// caller (app.annotations.RepeatableAnnotations): where a visited annotation was found.
package h1;

public interface Y_2 {
}
