package com.dalmefen.retrogames.desktop

import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Function reference to desktopOnlinePrompt with four parameters; owner, name and JVM signature
 * describe that function.
 */
internal object DesktopOnlinePromptReference :
    FunctionReferenceImpl(4, Class.forName("com.dalmefen.retrogames.desktop.DesktopOnlineKt"), "desktopOnlinePrompt", "desktopOnlinePrompt(Ljava/lang/String;Ljava/lang/String;ZLkotlin/jvm/functions/Function1;)V", 1),
    Function4<String, String, Boolean, Function1<String?, Unit>, Unit> {
    /**
     * Forwards the arguments unchanged.
     */
    override fun invoke(first: String, second: String, flag: Boolean, onResult: Function1<String?, Unit>) {
        desktopOnlinePrompt(first, second, flag, onResult)
    }
}
