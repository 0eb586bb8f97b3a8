cp /etc/hosts {bakName} && grep -v -E "[[:space:]]{host}([[:space:]]|$)" {bakName} > /etc/hosts
