// Stand-in for CobbleDollars' player extensions at their older location: the same balances.
package com.github.adriensobrier.cobbledollars.extensions;

public class PlayerExtensionKt extends fr.harmex.cobbledollars.common.utils.extensions.PlayerExtensionKt {}
