/*
 * A function value that accepts a string only when it holds a non-whitespace character, so empty
 * strings fail.
 */
package app.library

object NotBlankPredicate : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotBlank()
}
