package com.purple.iptv.player.models;

import java.io.Serializable;

/** Common type of every row a channel or media list holds. */
public abstract class BaseModel implements Serializable {
}
