/*
 * Holds rendered text that, unlike CommentModel.RenderedContent, may be null.
 */
package com.example.hamdeltv

data class Content(val rendered: String?)
