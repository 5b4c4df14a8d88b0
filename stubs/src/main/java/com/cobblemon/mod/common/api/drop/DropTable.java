// Stand-in for Cobblemon's DropTable (type only): made empty, as the code gives it to a Pokemon to leave no loot.
package com.cobblemon.mod.common.api.drop;

public class DropTable {}
