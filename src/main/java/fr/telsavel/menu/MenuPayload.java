/*
 * Wraps one JSON string as a custom payload on the telsavel:menu channel, with a codec built from
 * the json accessor and constructor.
 */
package fr.telsavel.menu;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Packet carrying menu JSON on channel telsavel:menu. */
public final class MenuPayload implements class_8710 {
	public static final class_2960 CHAN = class_2960.method_60654("telsavel:menu");

	/**
	 * Ties every instance to CHAN and is what method_56479 returns.
	 */
	public static final class_8710.class_9154<MenuPayload> ID =
			new class_8710.class_9154<>(CHAN);

	public static final class_9139<class_9129, MenuPayload> CODEC =
			class_9139.method_56434(
				class_9135.method_56378(Integer.MAX_VALUE), MenuPayload::json,
				MenuPayload::new);

	public final String json;

	/**
	 * Null becomes "{}", so json() never returns null.
	 */
	public MenuPayload(String json) { this.json = json == null ? "{}" : json; }

	public String json() { return json; }

	@Override public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
