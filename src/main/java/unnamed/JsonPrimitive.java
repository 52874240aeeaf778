package unnamed;

import java.math.BigInteger;

/**
 * A class representing a Json primitive value. A primitive value
 * is either a String, a Java primitive, or a Java primitive wrapper type.
 */
public final class JsonPrimitive extends JsonElement {
  private final Object value;

  /**
   * Create a primitive containing a boolean value.
   *
   * @param bool the value to create the primitive with.
   */
  public JsonPrimitive(Boolean bool) {
    this.value = ArgumentChecks.checkNotNull(bool);
  }

  /**
   * Create a primitive containing a {@link Number}.
   *
   * @param number the value to create the primitive with.
   */
  public JsonPrimitive(Number number) {
    this.value = ArgumentChecks.checkNotNull(number);
  }

  /**
   * Create a primitive containing a String value.
   *
   * @param string the value to create the primitive with.
   */
  public JsonPrimitive(String string) {
    this.value = ArgumentChecks.checkNotNull(string);
  }

  /**
   * Returns true if this element is a Boolean.
   */
  public boolean isBoolean() {
    return value instanceof Boolean;
  }

  /**
   * Convenience method to get this element as a boolean value.
   * If this primitive {@link JsonPrimitive#isString()}, it will
   * represent the result as a boolean.
   *
   * @return get this element as a primitive boolean value.
   */
  @Override
  public boolean getAsBoolean() {
    // For strings, only "true" in any case gives true. Every other string, including "1", gives
    // false.
    if (isBoolean()) {
      return ((Boolean) value).booleanValue();
    }
    // Check to see if the user was trying to interpret a string that is simply a boolean literal as a boolean.
    return Boolean.parseBoolean(getAsString());
  }

  /**
   * Returns true if this element is a Number.
   */
  public boolean isNumber() {
    return value instanceof Number;
  }

  /**
   * Convenience method to get this element as a {@link Number}
   * If this primitive {@link JsonPrimitive#isString()},
   * a lazily parsed {@link Number} will constructed.
   *
   * @return get this element as a {@link Number}.
   */
  @Override
  public Number getAsNumber() {
    // A String is wrapped for lazy parsing. A Boolean value fails the cast with
    // ClassCastException.
    return value instanceof String ? new LazyNumber((String) value) : (Number) value;
  }

  /**
   * Returns true if this element is a String.
   */
  public boolean isString() {
    return value instanceof String;
  }

  /**
   * Convenience method to get this element as a String.
   * If this primitive {@link JsonPrimitive#isBoolean()},
   * the {@link Boolean#toString()} will be returned.
   *
   * @return get this element as a String.
   */
  @Override
  public String getAsString() {
    return isNumber() ? getAsNumber().toString()
        : isBoolean()? ((Boolean) value).toString() : (String) value;
  }

  /**
   * Convenience method to get this element as a primitive double.
   * If this primitive {@link JsonPrimitive#isString()},
   * it will be {@link Double#parseDouble(String)} represented a double.
   *
   * @return get this element as a double value.
   */
  @Override
  public double getAsDouble() {
    return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
  }

  /**
   * Convenience method to get this element as a primitive long.
   * If this primitive {@link JsonPrimitive#isString()},
   * it will be {@link Long#parseLong(String)} represented a long.
   *
   * @return get this element as a long value.
   */
  @Override
  public long getAsLong() {
    return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
  }

  /**
   * Convenience method to get this element as a primitive int.
   * If this primitive {@link JsonPrimitive#isString()},
   * it will be {@link Integer#parseInt(String)} represented an int.
   *
   * @return get this element as an int value.
   */
  @Override
  public int getAsInt() {
    // A non-integer string such as "1.5" throws NumberFormatException here.
    return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
  }

  @Override
  public int hashCode() {
    if (value == null) {
      return 31;
    }
    long t;
    // All numbers hash by their double value, so Integer 1, Long 1 and Double 1.0, which equals
    // finds equal, hash the same; integral types go through their long value as equals does.
    // Adding 0.0 turns -0.0 into 0.0, which equals also finds equal.
    if (isIntegral(this)) {
      t = Double.doubleToLongBits(getAsNumber().longValue());
    } else if (value instanceof Number) {
      t = Double.doubleToLongBits(getAsNumber().doubleValue() + 0.0);
    } else {
      return value.hashCode();
    }
    // Folds the high and low 32 bits. For example, t = 2^32 + 2 gives (2^32 + 2) ^ 1 = 2^32 + 3,
    // which truncates to 3.
    return (int) (t ^ (t >>> 32));
  }

  /**
   * Returns true if the specified object is equal to this one. Numbers
   * are compared by value, and two NaN values count as equal.
   *
   * @param obj the object to compare this instance with.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }

    JsonPrimitive other = (JsonPrimitive)obj;
      if (value == null) {
          return other.value == null;
      }
      // Mixed integral types compare by long value, so Integer 5 equals Long 5.
      if (isIntegral(this) && isIntegral(other)) {
          return getAsNumber().longValue() == other.getAsNumber().longValue();
      }
      if (value instanceof Number && other.value instanceof Number) {
          double a = getAsNumber().doubleValue();
          // Two NaN values are treated as equal.
          double b = other.getAsNumber().doubleValue();
          return (a == b) || (Double.isNaN(a) && Double.isNaN(b));
      }
      // Strings and Booleans fall back to their own equals, so the string "1" never equals the
      // number 1.
      return value.equals(other.value);
  }

  /**
   * Returns true if the value of the specified primitive is an integral {@link Number}.
   */
  private static boolean isIntegral(JsonPrimitive primitive) {
    if (primitive.value instanceof Number) {
      Number number = (Number) primitive.value;
      return number instanceof BigInteger || number instanceof Long || number instanceof Integer
          || number instanceof Short || number instanceof Byte;
    }
    return false;
  }
}
