/*
 * Inherits all behavior from androidx FileProvider and adds no members.
 */
package com.lanneria.zanao.app;

import androidx.core.content.FileProvider;

public class CustomFileProvider extends FileProvider {

}
