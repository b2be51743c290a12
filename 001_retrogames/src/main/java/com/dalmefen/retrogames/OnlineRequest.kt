/*
 * Holds one queued HTTP request together with its credentials.
 */
package com.dalmefen.retrogames

data class OnlineRequest(val id:Int,val method:String,val url:String,val body:String?,val token:String,val username:String,val password:String)
