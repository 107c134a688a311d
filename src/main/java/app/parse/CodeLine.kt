/*
 * One numbered line of code text with its mark, which EditForm.hasUsableLine tests.
 */
package app.parse

data class CodeLine(val number: Int, val text: String, val mark: String)
