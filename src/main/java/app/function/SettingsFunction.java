package app.function;

import com.github.shadowsocks.utils.UtilsKt;

import java.util.function.Function;

import kotlin.jvm.functions.Function1;

/**
 * Exposes the held Kotlin function as a Function; each apply hands it and the input to UtilsKt.c.
 */
public final class SettingsFunction implements Function {
  public final Function1 settings;

  public SettingsFunction(Function1 settings) {
    this.settings = settings;
  }

  @Override public final Object apply(Object delegate) {
    return UtilsKt.c(this.settings, delegate);
  }
}
