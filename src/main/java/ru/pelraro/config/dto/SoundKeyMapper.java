/*
 * Turns a list of sound key strings into a set of Configuration.SoundKey values by running each
 * through SoundKey.findByKey with Commons Collections, then dropping duplicates in a HashSet.
 */
package ru.pelraro.config.dto;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.mailbox.content.Configuration;

public class SoundKeyMapper {

    public Set<Configuration.SoundKey> mapSoundKeys(List<String> input) {
        Collection<Configuration.SoundKey> collection = CollectionUtils.collect(input, new Transformer<String, Configuration.SoundKey>() {
            @Override
            public Configuration.SoundKey transform(String key) {
                return findSoundKey(key);
            }

            public Configuration.SoundKey findSoundKey(String key) {
                return Configuration.SoundKey.findByKey(key);
            }
        });
        // Whatever findByKey returns for a key is added as is, and the HashSet keeps no input
        // order.
        return new HashSet<>(collection);
    }
}
