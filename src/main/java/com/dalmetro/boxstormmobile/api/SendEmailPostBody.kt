/*
 * Holds the fields of an email send request and fills them by string key through setByConst. The
 * keys are the companion constants.
 */
package com.dalmetro.boxstormmobile.api

class SendEmailPostBody {
    /**
     * Reading this before it has been set throws UninitializedPropertyAccessException.
     */
    lateinit var orderNumber: String
    private var to: String? = null
    private var cc: String = ""
    private var bcc: String = ""
    private var subject: String = ""
    private var body: String = ""

    /**
     * An unknown key is silently ignored, and a repeated key overwrites the earlier value.
     */
    fun setByConst(const: String, value: String) {
        when(const) {
            ORDER_NUMBER -> orderNumber = value
            TO -> to = value
            CC -> cc = value
            BCC -> bcc = value
            SUBJECT -> subject = value
            BODY -> body = value
        }
    }
    companion object {
        val ORDER_NUMBER = "order_number"
        val TO = "to"
        val CC = "cc"
        val BCC = "bcc"
        val SUBJECT = "subject"
        val BODY = "body"
    }
}
