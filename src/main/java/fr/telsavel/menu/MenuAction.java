/*
 * Client-to-server payload carrying one command string on the telsavel:menu_act channel; CODEC
 * writes it through cmd and reads it back through the constructor.
 */
package fr.telsavel.menu;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9135;
import net.minecraft.class_9139;

/** Client -> Serveur : action du menu. */
public final class MenuAction implements class_8710 {
  public static final class_2960 CHAN = class_2960.method_60654("telsavel:menu_act");
  public static final class_8710.class_9154<MenuAction> ID =
      new class_8710.class_9154<MenuAction>(CHAN);
  public static final class_9139<class_9129, MenuAction> CODEC =
      class_9139.method_56434(class_9135.field_48554, MenuAction::cmd, MenuAction::new);

  public final String cmd;

  /**
   * Null becomes an empty string, so handlers never see a null cmd.
   */
  public MenuAction(String cmd) { this.cmd = cmd == null ? "" : cmd; }

  public String cmd() { return cmd; }

  @Override
  public class_8710.class_9154<? extends class_8710> method_56479() { return ID; }
}
