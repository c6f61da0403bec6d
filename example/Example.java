package example;

import com.github.melrono.mop.appliance.annotations.MethodInstrument;
import com.github.melrono.mop.appliance.annotations.MethodInstrumentType;

/**
 * Compiled with -Xplugin:MOP, the annotated methods below run without a NullPointerException on
 * a person who has no address.
 */
public class Example {

    /**
     * Non-static inner class, so every instance needs an enclosing Example, as main shows with
     * example.new.
     */
    public class Address {
        private String city;

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }

    public class Person {
        private Address address;

        public Address getAddress() {
            return address;
        }

        @Override
        public String toString() {
            // Reads the field and checks for null so printing a person without an address never
            // throws.
            return "Person living in " + (address == null ? null : address.city);
        }
    }

    /** NULL_FREE: the setter runs only when source, its address and its city are all there. */
    @MethodInstrument
    public Address copyAddress(Person source) {
        Address copy = new Address();
        copy.setCity(source.getAddress().getCity());
        return copy;
    }

    /** NULL_FREE: gives null instead of throwing on a null link. */
    @MethodInstrument
    public String city(Person source) {
        return source.getAddress().getCity();
    }

    /** MAPPING: creates the target and its address before the city is set on it. */
    @MethodInstrument(type = MethodInstrumentType.MAPPING)
    public Person map(Person source) {
        // As written this line always throws; it only runs under the MAPPING rewrite, which fills
        // target and its address first.
        Person target = null;
        target.getAddress().setCity(source.getAddress().getCity());
        return target;
    }

    public static void main(String[] args) {
        Example example = new Example();
        Person full = example.new Person();
        full.address = example.new Address();
        full.address.setCity("Lisbon");
        Person withoutAddress = example.new Person();

        for (Person source : new Person[] {full, withoutAddress}) {
            // For the person without an address, copyAddress gives an Address whose city stays
            // null and city gives null; without the plugin both calls throw.
            System.out.println(source + ": copied city " + example.copyAddress(source).getCity()
                    + ", city " + example.city(source) + ", mapped " + example.map(source));
        }
    }
}
