/*
 * Builds a fixed set by passing six z_2 values through b_2.m, and tests a p_2 by handing it a
 * visitor. The visitor sets a shared boolean once any visited id equals y_2.a.a(), and the flag is
 * read after c returns.
 */
package app.annotations

import G1.b_2
import h1.Y_2
import kotlin.jvm.internal.Ref
import q1.y_2
import q1.z_2
import z1.p_2

object RepeatableAnnotations {

    val repeatableAnnotations: Set<b_2> = listOf(
        z_2.a,
        z_2.k,
        z_2.l,
        z_2.d,
        z_2.f,
        z_2.i
    ).mapTo(mutableSetOf(), b_2::m)

    private val repeatableAnnotationId: b_2 = b_2.m(z_2.j)

    fun hasRepeatableAnnotation(klass: p_2): Boolean {
        val found = Ref.BooleanRef()
        klass.c(RepeatableAnnotationVisitor(found), null)
        return found.element
    }

    // Marks the flag when the visited class carries the expected annotation
    class RepeatableAnnotationVisitor(private val found: Ref.BooleanRef) : p_2.c_2 {
        /**
         * Returns null for every id, whether or not it matched.
         */
        override fun c(classId: b_2, source: Y_2): p_2.a_2? =
            null.also { if (classId == y_2.a.a()) found.element = true }

        override fun a() {}
    }
}
