package pay

/** The pay state handed on after a purchase: 1 = paid. */
object PayState {
    @JvmStatic
    fun create(): Int = 1
}
