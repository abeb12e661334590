package app.function;

import com.github.shadowsocks.utils.UtilsKt;

import java.util.function.Function;

import functional.Mapper;

/**
 * Exposes the held Mapper as a Function; each apply hands it and the input to UtilsKt.c.
 */
public final class SettingsFunction implements Function {
  public final Mapper settings;

  public SettingsFunction(Mapper settings) {
    this.settings = settings;
  }

  @Override public final Object apply(Object delegate) {
    return UtilsKt.c(this.settings, delegate);
  }
}
