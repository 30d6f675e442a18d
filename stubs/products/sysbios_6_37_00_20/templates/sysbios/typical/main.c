/* Sample application source of the "Typical SYS/BIOS application" template. */
int main(void)
{
    return 0;
}
