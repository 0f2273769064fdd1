package dev.doomsday.block;

/** A block that emanates radiation. */
public interface Radioactive {

  /** The radiation dose this block gives off. */
  float dose();
}
