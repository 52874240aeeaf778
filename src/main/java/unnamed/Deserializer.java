package unnamed;

import java.lang.reflect.Type;

/**
 * Json反序列化
 *
 */
public interface Deserializer<T> {
    /**
     * 从Json元素的反序列化对象实例
     *
     * @param json    json元素
     * @param typeOfT 返回的type
     * @param context 反序列化context
     * @return 反序列化对象
     * @throws SearchBaseException 反序列化异常
     */
    public T deserialize(JsonElement json, Type typeOfT, DeserializationContext context)
            throws SearchBaseException;
}
