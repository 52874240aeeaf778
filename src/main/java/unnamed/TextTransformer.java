/*
 * Declares one method turning input text into output text, optionally translated.
 */
package unnamed;

/**
 * TextTransformer 文本转换
 */
public interface TextTransformer {
    String transform(String originText, boolean needTranslation);
}
