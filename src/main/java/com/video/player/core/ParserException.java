/*
 * An IOException subtype that adds no message or cause of its own.
 */
package com.video.player.core;

import java.io.IOException;

public class ParserException extends IOException {
}
